package lorvevo;

import lorvevo.IReceiverCallbackInterface;

interface IReceiverInterface {
    int getPid();
    boolean isConnected();
    void reconnect();
    void register(String mac, IReceiverCallbackInterface callback);
}
