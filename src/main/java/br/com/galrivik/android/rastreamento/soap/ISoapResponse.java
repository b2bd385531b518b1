/*
 * Declares a single callback that receives a response object of type T.
 */
package br.com.galrivik.android.rastreamento.soap;

public interface ISoapResponse<T> {
	void processResponse(T object);
}
