/*
 * Contract for changing a particle's properties from a time value.
 */
package com.zendetor.system.modifiers;

import com.zendetor.system.Particle;

public interface TimeModifier
{
    void update (Particle particle, long time);
}
