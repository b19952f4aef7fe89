/*
 * Callback that receives an asynchronous operation's outcome as a success flag, a result and an
 * exception.
 */
package de.jallator.knx;

public interface IAsyncListener<TResult> {

	void done(boolean success, TResult result, Exception ex);
}
