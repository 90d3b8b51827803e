package de.syvorix.radio;

import de.syvorix.radio.IStreamState;

interface IStreamService {
    void init(int index);
    void start();
    void pause();
    void stop();
    int getCurrentStation();
    void setStateCallback(IStreamState callback);
    boolean isPlaying();
    boolean isInit();
}
