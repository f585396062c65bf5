/* Stand-in for the host platform's MQ factory: publishers onto the in-JVM queues of MQHost. */
package kd.bos.mq;

public class MQFactory {

    /** A publisher onto the named queue; the in-JVM broker has one region, so queues are known by name. */
    public static MessagePublisher createSimplePublisher(String region, String queue) {
        return message -> MQHost.publish(queue, message);
    }
}
