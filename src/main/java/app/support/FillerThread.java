/*
 * Connects the given BtConnection on its own thread, through the ObexConnection when one is given
 * and by the job itself otherwise. It publishes the outcome in atomic fields that another thread
 * reads after being woken by notify on this object. fillSlots separately builds thirty service
 * records with distinct channels.
 */
package app.support;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import bluetooth.obex2.ObexConnection;
import app.bluetooth2.BtConnection;
import app.bluetooth2.HexCodec;

public final class FillerThread extends Thread {

    // partecipanti
    private final BtConnection job;
    private final ObexConnection runner;

    // stato di completamento
    public final AtomicBoolean done;
    public final AtomicBoolean finished;
    public final AtomicReference<Throwable> error;

    // costruttore
    public FillerThread(final BtConnection ptrJob, final ObexConnection ptrRunner) {
        job = ptrJob;
        runner = ptrRunner;
        done = new AtomicBoolean();
        finished = new AtomicBoolean();
        error = new AtomicReference<>();
    }

    // riempie il vettore dato con gli slot validi della sorgente e completa con slot scelti a caso
    public static final void fillSlots(final UUID profileUUID, final Vector<ServiceRecord> round, final Vector<ServiceRecord> source) {

        // costruisce la lista intera di slot disponibili
        final int total = 30;
        // Channels 1 to 30 are the candidates; each one used is removed, so no channel appears
        // twice.
        final ArrayList<Integer> table = new ArrayList<>(total);

        for (int i = 1; i <= total; i++) {
            table.add(i);
        }

        // pre-carica i vecchi slots
        int todo = total;

        if (source != null) {
            for (int i = 0; i < source.size(); i++) {
                final int port = source.get(i).channel;
                if (HexCodec.isValidChannel(port) && table.remove(new Integer(port))) {
                    round.add(source.get(i));
                    todo--;
                }
            }
        }

        // riempie il resto dei campi con slots disponibili scelti a caso
        final Random Rand = new Random();

        // abs of nextInt() % size lies in 0..size-1; for example, size 27 and nextInt -55 give
        // index 1.
        while (todo-- > 0) {
            round.add(new ServiceRecord(profileUUID, table.remove(Math.abs(Rand.nextInt() % table.size())), false));
        }
    }

    // esegue l'operazione richiesta
    @Override
    public final void run() {
        if (job != null) {
            try {
                final boolean notify;
                if (runner != null) {
                    runner.connect(job);
                    notify = runner.isConnected();
                } else {
                    notify = job.connect();
                }
                finished.set(true);
                done.set(notify);
                error.set(null);
            } catch (Throwable ex) {
                finished.set(true);
                done.set(false);
                error.set(ex);
            }
        }
        // Reached also when job is null or connect threw, so a thread waiting on this object is
        // always woken.
        synchronized (this) {
            notify();
        }
    }
}
