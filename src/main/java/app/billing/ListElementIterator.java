/*
 * Walks a p_2 list through IndexedIterator by index; the size is taken once at construction, so
 * later size changes are not seen.
 */
package app.billing;

final class ListElementIterator<E> extends IndexedIterator<E>
{

    private final p_2<E> list;

    ListElementIterator(final p_2<E> list, final int position) {
        super(list.size(), position);
        this.list = list;
    }

    @Override
    protected final E getElement(final int index) {
        return this.list.get(index);
    }

}
