package lorvevo;

/**
 * BLE connection slot 10; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService10 extends BleReceiverService {
}
