/*
 * Checked exception for the SEM model that carries an optional message and cause through the four
 * standard Exception constructors.
 */
package cn.gartatra.sem.model.Exception;

public class SEMModelException extends Exception{

	public SEMModelException() {
		super();
	}

	public SEMModelException(String message, Throwable cause) {
		super(message, cause);
	}

	public SEMModelException(String message) {
		super(message);
	}

	public SEMModelException(Throwable cause) {
		super(cause);
	}
	
}
