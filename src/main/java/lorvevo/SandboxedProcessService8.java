package lorvevo;

/**
 * BLE connection slot 8; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService8 extends BleReceiverService {
}
