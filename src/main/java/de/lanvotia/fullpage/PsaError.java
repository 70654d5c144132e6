package de.lanvotia.fullpage;

class PsaError
{
	/**
	 * Simple result enum
	 */
	public Result result = Result.Fail;
	/**
	 * Error string from the PSA
	 */
	public String verbose = null;
	
	/**
	 * The constructor overwrites the field defaults Fail and null. verb may itself be null.
	 */
	public PsaError(Result res, String verb)
	{
		result = res;
		verbose = verb;
	}
}
