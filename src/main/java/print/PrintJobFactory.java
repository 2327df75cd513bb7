package print;

import data.DocumentType;

public final class PrintJobFactory
{
    public static PrintJob create(DocumentType docType, PrintType printerType, PrintingService service, Printable job, String jobName, int jobPages, boolean skipCache)
    {
        // A null printer type yields no job.
        if (printerType == null)
            return null;

        switch (printerType)
        {
            case MAIN:

                //create standard document printing task
                return new PrintTask(service, job, jobName, jobPages, false, docType, false);

            case PDF:

                //create PDF document printing task
                return new PrintTask(service, job, jobName, jobPages, true, docType, false);

            // The generation task runs synchronously on the calling thread before the device job
            // is created. skipCache is inverted into the job's cached flag.
            case FISCAL:

                //run document generation task before the device job
                new PrintTask(service, job, jobName, jobPages, false, docType, true).execute();
                return new DevicePrintJob(service, job, jobPages, !skipCache);
        }

        //no printing option available
        return null;
    }
}
