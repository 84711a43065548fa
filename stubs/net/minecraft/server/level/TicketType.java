// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.TicketType (plain, working).
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket; tickets of one kind with equal position, radius and value are the same ticket. */
public class TicketType<T> {
    private final String name;
    private final long timeout;

    private TicketType(String name, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, 0L);
    }

    /** A ticket of this type expires {@code lifespan} ticks after it was added. */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, lifespan);
    }

    long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
