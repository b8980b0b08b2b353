package com.tangosol.coherence.federation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the kinds of {@link Conflict} that a {@link ConflictResolver} class resolves; a
 * resolver without it resolves remote changes only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConflictFilter
    {
    /**
     * @return the conflict types the resolver is called for
     */
    Conflict.Type[] types();
    }
