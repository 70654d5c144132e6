/*
 * Exception for failed library calls that carries a Result code along with its message.
 * assertSuccess turns a nonzero int status into this exception, taking the Result from the
 * library's last error and also its text when no message is given. assertTrue raises Result.Fail
 * for a false condition.
 */
package de.lanvotia.fullpage;

/**
 * Returned error values from the PageScanApi library
 */
public class PsaException extends Exception
{
	private static final long serialVersionUID = 6369106243594970098L;
	/**
	 * Exception reason
	 */
	public Result result;
	
	public PsaException() {
		result = Result.Fail;
	}

	public PsaException(String message) {
		super(message);
		result = Result.Fail;
	}
	public PsaException(Throwable cause) {
		super(cause);
	}
	public PsaException(Result result, String message) {
		super(message);
		this.result = result;
	}
	
	static void assertSuccess(int result, String message) throws PsaException {
		if(result!=0)
		{
			// Any nonzero status counts as failure. The detailed Result comes from the library's
			// last error, so call this right after the failing call.
			PsaError res = Api.getLastPsaError();
			throw new PsaException(res.result, message==null ? res.verbose : message);
		}
	}
	static void assertSuccess(int result) throws PsaException {
		assertSuccess(result, null);
	}
	public static void assertTrue(boolean condition, String message) throws PsaException {
		if(!condition)
			throw new PsaException(Result.Fail, message);
	}
	public static void assertTrue(boolean condition) throws PsaException {
		if(!condition)
			throw new PsaException(Result.Fail, null);
	}
}
