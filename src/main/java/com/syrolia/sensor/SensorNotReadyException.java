/*
 * Checked exception signalling that a sensor is not ready; each constructor passes its arguments
 * unchanged to the matching Exception constructor.
 */
package com.syrolia.sensor;

public class SensorNotReadyException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SensorNotReadyException()
	{
		super();
	}

	public SensorNotReadyException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public SensorNotReadyException(String detailMessage)
	{
		super(detailMessage);
	}

	public SensorNotReadyException(Throwable throwable)
	{
		super(throwable);
	}
}
