package de.syvorix.radio;

interface IStreamState {
    void onStateChanged(int state);
    void onMetaChanged(String meta);
}
