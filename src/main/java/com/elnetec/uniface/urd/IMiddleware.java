package com.elnetec.uniface.urd;

/**
 * Interface class for Middleware classes. For each middleware one implementation should exist with the open method.
 */
public interface IMiddleware
{
	// open() or open(logon)
	public void open() throws URDException;
	
    /**
     * The logon string is passed to the implementation as given.
     */
    public void open(String logon) throws URDException;

    public void init(String[] parameterString) throws URDException;

    public void close();

    /**
     * Same signature and exceptions as activate; an ASV error arrives as an ASVException with its
     * type.
     */
    public int activateUSP(String logicalservice, String operation, byte[][] parameters, byte[] paramSpecifics, char[] paramTypes) throws URDException, ASVException;

    public int activate(String logicalservice, String operation, byte[][] parameters, byte[] paramSpecifics, char[] paramTypes) throws URDException, ASVException;
    
}
