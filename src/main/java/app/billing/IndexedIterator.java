/*
 * Bidirectional list iterator over indexes 0 to size minus 1, where position is the index next()
 * will return; subclasses supply only getElement. next() reads and then advances, while previous()
 * steps back and then reads. For example, with size 3 and position 3, hasNext is false and
 * previous() returns element 2, leaving position at 2.
 */
package app.billing;

import java.util.NoSuchElementException;

abstract class IndexedIterator<E> extends s_2<E>
{
    private final int size;
    private int position;

    protected IndexedIterator(final int size, final int position) {
        j_2.b(position, size, "index");
        this.size = size;
        this.position = position;
    }

    @Override
    public final boolean hasNext() {
        return this.position < this.size;
    }

    @Override
    public final boolean hasPrevious() {
        return this.position > 0;
    }

    @Override
    public final E next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        }
        return this.getElement(this.position++);
    }

    @Override
    public final int nextIndex() {
        return this.position;
    }

    @Override
    public final E previous() {
        if (!this.hasPrevious()) {
            throw new NoSuchElementException();
        }
        return this.getElement(--this.position);
    }

    @Override
    public final int previousIndex() {
        return this.position - 1;
    }

    protected abstract E getElement(final int index);
}
