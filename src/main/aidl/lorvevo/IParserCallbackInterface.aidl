package lorvevo;

interface IParserCallbackInterface {
    void onData(in byte[] data);
    boolean requestRead();
}
