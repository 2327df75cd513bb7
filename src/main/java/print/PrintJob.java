package print;

/**
 * Base for print jobs. It holds the service, the printable and a state object, and pagesLeft
 * starts equal to pagesTotal.
 */
public abstract class PrintJob
{
	protected PrintingService service;
	protected Printable job;
	protected PrintJobState state;

	PrintJob(PrintingService service, Printable job, String jobName, int count)
	{
		//store job references
		this.service = service;
		this.job = job;

		//create state object
		this.state = new PrintJobState();
		this.state.name = jobName;
		this.state.pagesTotal = count;
		this.state.pagesLeft = count;
	}

	//schedule cancellation of the request
	public abstract void cancel();

	//release any resources allocated by the printer job
	public abstract void cleanup();

	//execute printing job
	public abstract void execute();

	//get job progress data
	public PrintJobState getState()
	{
		//pass current job state
		return state;
	}

	/**
	 * The status is stored before broadcasting, so listeners that call getState() see the new
	 * value.
	 */
	protected final void notifyStatus(int status, Object data)
	{
		//set new state
		state.status = status;
		service.broadcastState(status, data);
	}
}
