package lorvevo;

/**
 * BLE connection slot 7; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService7 extends BleReceiverService {
}
