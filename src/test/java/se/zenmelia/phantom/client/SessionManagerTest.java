package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.zenmelia.phantom.common.Transaction;

/**
 * Sessions, the session lock and the rules of the inbound dispatch, driven through
 * processInboundTransaction with frames built the way the sender batches them. Needs a display
 * (xvfb-run).
 */
class SessionManagerTest {
    private SessionManager sm;

    @BeforeEach
    void setUp() {
        Phantom.isApplet = false;
        Phantom phantom = new Phantom();
        sm = new SessionManager(phantom, null, false);
        phantom.sessionManager = sm;
    }

    /** One block: the op byte followed by the given bytes. */
    private static Transaction block(int op, int... bytes) {
        Transaction t = new Transaction();
        t.appendByte(op);
        for (int b : bytes) t.appendByte(b);
        return t;
    }

    private static Transaction sessionCreate(int index, int hashCode, int runtimeFlags) {
        Transaction t = block(20, index);
        t.appendLong(hashCode);
        t.appendUShort(runtimeFlags);
        return t;
    }

    /** Sends the blocks as one frame, batched as PSocket batches outgoing transactions. */
    private void receive(Transaction... blocks) {
        Transaction batch = blocks[0];
        for (int i = 1; i < blocks.length; i++) batch.append(blocks[i]);
        sm.processInboundTransaction(new Transaction(batch.getData(), new HashMap<Integer, String>()));
    }

    @Test
    void sessionsAreCreatedSelectedAndEnded() {
        receive(sessionCreate(0, 111, 0x01), sessionCreate(1, 222, 0));
        assertEquals(0, sm.getCurrentSession().getIndex());
        assertTrue(sm.getCurrentRuntime().isTerminalMode());

        receive(block(22, 1));
        SessionManager.Session second = sm.getCurrentSession();
        assertEquals(222, second.getSessionHashCode());
        assertFalse(sm.getCurrentRuntime().isTerminalMode());

        receive(block(23, 1, 0x00, 0x10));
        assertTrue(second.runtime.isPassPFKeys());

        receive(block(21, 1));
        assertNull(sm.getSession(1));
        assertSame(sm.getSession(0), sm.getCurrentSession());
    }

    @Test
    void theLockCoversThePanelsUntilTheServerUnlocks() throws Exception {
        receive(sessionCreate(0, 1, 0), PanelFeed.empty(1, 0, 0));
        JFrame frame = (JFrame)sm.getSession(0).getPanel(0).getFrame();
        sm.setLock();
        PanelFeed.flush();
        assertTrue(frame.getGlassPane().isVisible());

        receive(block(24, 0));
        PanelFeed.flush();
        assertFalse(sm.isSessionLocked());
        assertFalse(frame.getGlassPane().isVisible());
    }

    @Test
    @Timeout(20)
    void aModalPanelDoesNotHoldTheReceiveThread() throws Exception {
        receive(sessionCreate(0, 1, 0), PanelFeed.empty(1, 0, 0), PanelFeed.empty(1, 1, 0x02), block(24, 1));
        assertTrue(sm.isSessionLocked());
        PanelFeed.flush();
        Container dialog = sm.getSession(0).getPanel(1).getFrame();
        assertTrue(((JDialog)dialog).isModal() && dialog.isVisible());
        assertSame(dialog, sm.getTopMostPanel());

        receive(block(27, 1, 1));
        assertFalse(dialog.isVisible());
        assertEquals(1, sm.getSession(0).getPanelCount());
    }

    @Test
    void eachBlockCarriesOneOperationAndAFailingBlockDoesNotStopTheNext() {
        // Selecting a session that does not exist, a truncated block and an unknown operation
        // fail or are skipped; the blocks after them are still dispatched. The second operation
        // inside the lock block is not.
        receive(block(22, 7), block(20, 0), block(200), block(24, 1, 24, 0), sessionCreate(0, 9, 0));
        assertTrue(sm.isSessionLocked());
        assertEquals(9, sm.getCurrentSession().getSessionHashCode());
    }
}
