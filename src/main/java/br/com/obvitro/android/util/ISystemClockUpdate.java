/*
 * Callback that receives a time value when the clock is updated.
 */
package br.com.obvitro.android.util;

public interface ISystemClockUpdate {
    public abstract void onClockUpdate(Long iTime);
}
