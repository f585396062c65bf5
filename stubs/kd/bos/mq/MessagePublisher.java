/* Stand-in for the host platform's MQ publisher: puts a message on its queue. */
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);
}
