/* Stand-in for the host platform's MQ broker: keeps published messages per queue and delivers them to the registered consumers. */
package kd.bos.mq;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.serialization.SerializationUtils;

public class MQHost {

    private static final Map<String, Queue<Object[]>> QUEUES = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    /** Queues a copy of the message, as a broker would carry it, under a new message id. */
    static void publish(String queue, Object message) {
        Object copy = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(message));
        String id = queue + "#" + SEQ.incrementAndGet();
        QUEUES.computeIfAbsent(queue, q -> new ConcurrentLinkedQueue<>()).add(new Object[] {id, copy});
    }

    /**
     * Delivers the messages of each registered queue (queue name to consumer class), one new
     * consumer per message, until those queues are empty; messages consumers publish meanwhile are
     * delivered too. Returns each delivered message id with whether it was acked.
     */
    public static Map<String, Boolean> deliverAll(Map<String, String> queueToConsumerClass) throws Exception {
        Map<String, Boolean> acked = new LinkedHashMap<>();
        Set<String> ackedIds = ConcurrentHashMap.newKeySet();
        boolean delivered = true;
        while (delivered) {
            delivered = false;
            for (Map.Entry<String, String> e : queueToConsumerClass.entrySet()) {
                Queue<Object[]> queue = QUEUES.get(e.getKey());
                Object[] msg = queue == null ? null : queue.poll();
                if (msg == null) {
                    continue;
                }
                delivered = true;
                String id = (String) msg[0];
                MessageConsumer consumer = (MessageConsumer) Class.forName(e.getValue()).getDeclaredConstructor().newInstance();
                try {
                    consumer.onMessage(msg[1], id, false, ackedIds::add);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
                acked.put(id, ackedIds.contains(id));
            }
        }
        return acked;
    }
}
