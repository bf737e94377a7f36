package meldatro.uds;

import static org.junit.Assert.*;

import meldatro.can.CANSimDriver;
import meldatro.test.UDSBootloaderSim;
import meldatro.tools.CRC16;
import meldatro.tools.RingBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UDSClientTest {
    private UDSBootloaderSim sim = new UDSBootloaderSim();
    private CANSimDriver port = CANSimDriver.getPort("Client");
    private UDSClient client = new UDSClient();
    private UDSMessage factory = new UDSMessage(0x7E0, 0x7E8);

    @Before
    public void open() {
        sim.open(0x7E0, 0x7E8);
        port.open();
        client.setP2CAN(2000);
        client.open(port, 0x7E8, 0x7E0, 10, 0, null);
    }

    @After
    public void close() {
        port.close();
        client.close();
        sim.close();
    }

    private int[] exchange(SDU request) throws InterruptedException {
        RingBuffer in = client.getInBuffer();
        client.queue(request);
        synchronized (in) {
            long end = System.currentTimeMillis() + 5000;
            while (in.available() == 0 && System.currentTimeMillis() < end)
                in.wait(50);
        }
        SDUPair pair = (SDUPair) in.pop();
        assertSame(request, pair.reqSDU);
        assertNotNull("no response", pair.respSDU);
        return pair.respSDU.getData();
    }

    @Test
    public void transferBeforeDownloadRequestIsRefused() throws Exception {
        int[] resp = exchange(factory.createTransferDataRequest(1, new int[] {1, 2, 3}));
        assertArrayEquals(new int[] {0x7F, 0x36, 0x24}, resp);
        assertEquals("requestSequenceError", UDSMessage.decodeNegativeAcknowledge(resp[2]));
    }

    @Test
    public void longTransferIsSegmentedAndChecksummed() throws Exception {
        assertEquals(2, factory.parseDiagResponse(new SDU(exchange(factory.createDiagRequest(2)))).session);
        int[] seed = factory.parseSecurityResponse(new SDU(exchange(factory.createSecuritySeedRequest()))).seed;
        assertEquals(8, seed.length);
        assertEquals(2, exchange(factory.createSecurityKeyRequest(new int[8]))[1]);
        assertEquals(0x71, exchange(factory.createRemoteServiceRequest(0xFF00, 1, new int[] {0x4}))[0]);
        int[] data = new int[300];
        for (int i = 0; i < data.length; i++)
            data[i] = i & 0xFF;
        SDU download = new SDU(exchange(factory.createRequestDownloadRequest(0x3F0000, data.length)));
        assertEquals(0x402, factory.parseDownloadRequestResponse(download).maxNumberOfBlockLength);
        SDU transfer = new SDU(exchange(factory.createTransferDataRequest(1, data)));
        assertEquals(1, factory.parseTransferDataResponse(transfer).blockSequenceCtr);
        SDU exit = new SDU(exchange(factory.createRequestTransferExitRequest()));
        assertEquals(CRC16.calcCRC(data), factory.parseRequestTransferExitResponse(exit).checksum);
    }
}
