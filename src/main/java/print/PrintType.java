package print;

import com.mayer.esale3.R;

import data.Report;
import data.ReportFilter;
import data.TransactionDocument;

public enum PrintType
{
    MAIN,                   //generic printer
    FISCAL,                 //associated fiscal printer
    PDF;                    //output on generated PDF file

    /**
     * Returns the first match in declaration order: MAIN, then FISCAL, then PDF. MAIN wins
     * whenever it accepts the content.
     */
    public static PrintType forPrintable(Object content)
    {
        for (PrintType type : PrintType.values())
        if (type.isPrintableSupported(content))
            return type;

        //no applicable type found
        return null;
    }

    public int getDescriptionRes()
    {
        switch (this)
        {
            case MAIN:
                return R.string.printer_type_basic;

            case PDF:
                return R.string.printer_type_pdf;

            case FISCAL:
                return R.string.printer_type_fiscal;
        }

        // Reached only by a constant that has no case above.
        throw new IllegalArgumentException("Unsupported type: " + this);
    }

    /**
     * A null content means a test page. Only MAIN and PDF accept it.
     */
    public boolean isPrintableSupported(Object content)
    {
        switch (this)
        {
            case MAIN:
            case PDF:

                //check for printability of the document
                if (content instanceof TransactionDocument)
                    return ((TransactionDocument) content).docType.isPrintable();

                //check for printability of the report
                if (content instanceof Report)
                    return true;

                //all report filters are permitted too
                if (content instanceof ReportFilter)
                    return true;

                //allow test pages on main printers
                if (content == null)
                    return true;

                break;

            case FISCAL:

                if (content instanceof TransactionDocument)
                {
                    TransactionDocument document = (TransactionDocument) content;

                    //check for fiscal/non-fiscal form
                    if (!document.docType.isFiscalPrintable())
                        return false;

                    //filter out closed documents
                    return !document.isClosed();
                }

                if (content instanceof Report)
                    return true;

                //else type is unsupported
                break;
        }

        //unsupported type
        return false;
    }
}
