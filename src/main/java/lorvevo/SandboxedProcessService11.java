package lorvevo;

/**
 * BLE connection slot 11; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService11 extends BleReceiverService {
}
