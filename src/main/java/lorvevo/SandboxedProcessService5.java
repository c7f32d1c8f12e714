package lorvevo;

/**
 * BLE connection slot 5; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService5 extends BleReceiverService {
}
