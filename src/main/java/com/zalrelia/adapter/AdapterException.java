package com.zalrelia.adapter;

import java.io.IOException;

/**
 * Failure of an adapter: its link is gone or cannot be closed.
 */
public class AdapterException extends IOException
{
    public AdapterException(String message)
    {
        super(message);
    }
}
