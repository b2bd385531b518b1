/*
 * Callback given the new online state when connectivity changes.
 */
package br.com.obvitro.android.network;

public interface INetworkStateChanged {
    public abstract void onChange(boolean isOnline);
}
