package lorvevo;

/**
 * BLE connection slot 13; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService13 extends BleReceiverService {
}
