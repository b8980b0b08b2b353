// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.collections;

import com.oracle.common.base.Predicate;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over the elements of another iterator that pass a predicate.
 *
 * @param <T>  the element type
 */
public class PredicateIterator<T>
        implements Iterator<T>
    {
    /**
     * Construct a PredicateIterator.
     *
     * @param iter  the underlying iterator
     * @param test  the predicate elements must pass
     */
    public PredicateIterator(Iterator<T> iter, Predicate<? super T> test)
        {
        f_iter = iter;
        f_test = test;
        }

    // ----- Iterator methods -----------------------------------------------

    @Override
    public boolean hasNext()
        {
        while (!m_fNext && f_iter.hasNext())
            {
            T o = f_iter.next();
            if (f_test.evaluate(o))
                {
                m_oNext = o;
                m_fNext = true;
                }
            }
        return m_fNext;
        }

    @Override
    public T next()
        {
        if (!hasNext())
            {
            throw new NoSuchElementException();
            }
        m_fNext = false;
        T o = m_oNext;
        m_oNext = null;
        return o;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The underlying iterator.
     */
    private final Iterator<T> f_iter;

    /**
     * The predicate.
     */
    private final Predicate<? super T> f_test;

    /**
     * The next matching element, valid while m_fNext is set.
     */
    private T m_oNext;

    /**
     * True if m_oNext holds an element not yet returned.
     */
    private boolean m_fNext;
    }
