package lorvevo;

import lorvevo.IParserCallbackInterface;

interface IReceiverCallbackInterface {
    void onConnectionStateChange(int status, int newState);
    IParserCallbackInterface requestParserCallbackInterface(String uuidService, String uuid, IParserCallbackInterface listener);
}
