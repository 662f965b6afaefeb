/*
 * Channel joining send and receive sides. Factory holds the default capacity that createChannel
 * uses for capacity -2 with SUSPEND.
 */
package channels;

import wc.m0_2;

/**
 * 消息信道
 *
 * @see BufferedChannel
 */
public interface Channel<E> extends SendChannel<E>, ReceiveChannel<E> {
    /**
     * 工厂实例
     */
    Factory FACTORY = Factory.INSTANCE;

    /**
     * Singleton whose capacity constant is computed once, when the class initializes.
     */
    final static class Factory {
        /**
         * 工厂类单例
         */
        final static Factory INSTANCE = new Factory();

        /**
         * 默认通道缓存：64
         */
        private final static int CHANNEL_DEFAULT_CAPACITY = m0_2.b(
                "kotlinx.coroutines.channels.defaultBuffer",
                64,
                1,
                Integer.MAX_VALUE - 1
        );

        /**
         * 构造函数
         */
        private Factory() {

        }

        /**
         * 默认通道缓存
         */
        public final int getCHANNEL_DEFAULT_CAPACITY() {
            // Returns that constant, which never changes afterwards.
            return CHANNEL_DEFAULT_CAPACITY;
        }
    }
}
