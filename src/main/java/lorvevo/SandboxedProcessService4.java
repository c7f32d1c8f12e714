package lorvevo;

/**
 * BLE connection slot 4; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService4 extends BleReceiverService {
}
