package io.ellalix.jopt.memory;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Demo programm to trigger the GarbageCollector and See what happens the garbage collection.

 * with options:
 * -verbose:gc -Xms512M -XX:+PrintTenuringDistribution -Xloggc:GarbageCollector.log -XX:+PrintGCDateStamps
 */
public class Guzzler {

    /**
     * Opened when the object is built, which is why the constructor declares IOException; with
     * default options an existing guzzler.csv is truncated.
     */
    private final OutputStream out = Files.newOutputStream(Paths.get("guzzler.csv"));

    private Guzzler() throws IOException {
    }

    private static Map<BigDecimal, BigDecimal> createHashmap(long size) {
        Map<BigDecimal, BigDecimal> result = new HashMap<>();
        for (long idx = 1; idx <= size; idx++) {
            // A duplicate key replaces the earlier entry, so the map can hold fewer than size
            // entries.
            result.put(randomBigDecimal(), randomBigDecimal());
        }
        return result;
    }

    /**
     * Generates a new random BigDecimal with maximal precision
     */
    private static BigDecimal randomBigDecimal() {
        // The BigDecimal keeps the exact binary expansion of the double, so each value carries
        // many digits and takes noticeable memory.
        return new BigDecimal(new Random().nextDouble());
    }

    public static void main(String[] args) throws IOException {
        Guzzler m = new Guzzler();
        List<Map<BigDecimal, BigDecimal>> list = new LinkedList<>();
        long tsStart = System.currentTimeMillis();
        m.runForEver(list, tsStart);
    }

    /**
     * This function runs forever. In an endless loop a new map filled with some random BigDecimals is created. in
     * every 2nd iteration this map is added to the list of maps. In every 8th iteration the first map is removed from
     * the list of maps. Each level of 500 iterations prints the duration since the start of the program to the standard
     * out stream. This happens forever. Until the process is stopped.
     */
    private void runForEver(List<Map<BigDecimal, BigDecimal>> list, long tsStart) throws IOException {
        Long ts = System.currentTimeMillis();
        long counter = 1;
        int level = 1;
        try {
            for (; ; ) {
                Map<BigDecimal, BigDecimal> memoryMap = createHashmap(1000);
                // Per 8 iterations, 4 maps are kept and 1 is cleared, so live maps grow by 3 until
                // memory runs out.
                if (counter % 2 == 0) {
                    list.add(memoryMap);
                }

                if (counter % 8 == 0) {
                    removeFirstElement(list);
                }

                if (counter % 500 == 0) {
                    // The returned time starts the next 500-iteration level.
                    ts = log(tsStart, ts, counter, level);
                    level++;
                }
                counter++;
            }
        } finally {
            log(tsStart, ts, counter, level);
            out.close();
        }
    }

    private Long log(long tsStart, long ts, long counter, int level) throws IOException {
        long durationSinceSystemStart = System.currentTimeMillis() - tsStart;
        long durationSinceLastLevel = System.currentTimeMillis() - ts;
        System.out.println(
                counter + " duration since start: " + durationSinceSystemStart + "ms duration since last level: " +
                        durationSinceLastLevel + "ms");
        out.write((counter + ";" + durationSinceSystemStart + ";" + durationSinceLastLevel + "\n").getBytes());
        out.flush();
        return System.currentTimeMillis();
    }

    /**
     * This function removes ONE FULL element, meaning, it removes the first not-null element from the given list.
     * The list does not become shorter by calling this method.
     *
     * @param list the list to remove the first full element from
     */
    private void removeFirstElement(List<Map<BigDecimal, BigDecimal>> list) {
        for (int i = 0; i < list.size(); i++) {
            Map<BigDecimal, BigDecimal> e = list.get(i);
            if (e != null) {
                // Clearing instead of removing keeps the slot, so later scans walk past earlier
                // nulls.
                list.set(i, null);
                return;
            }
        }
    }

}
