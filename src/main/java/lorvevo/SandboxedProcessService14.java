package lorvevo;

/**
 * BLE connection slot 14; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService14 extends BleReceiverService {
}
