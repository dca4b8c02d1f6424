/*
 * Callbacks that TvTimers invokes on the UI thread when its tasks fire.
 */
package ru.meldavia;

public interface TimerInterface {

    void replaceStreem();
    void DownLoadProgramm(int hour, int minute);
    void BufferingReplay(boolean isBufferingReplay);
    void HideElement();
}
