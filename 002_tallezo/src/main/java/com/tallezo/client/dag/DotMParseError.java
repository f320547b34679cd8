/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.tallezo.client.dag;

public class DotMParseError extends RuntimeException
{
    public DotMParseError(String msg)
    {
        super(msg);
    }
}
