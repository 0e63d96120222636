/*
 * Records one labeled bite-feature sample with its time and target species.
 */
package com.pelrerio.learning

data class LearnedPrototype(
    val timestamp: Long,
    val species: FishSpeciesProfile,
    val vector: BiteFeatureVector,
    val isPositive: Boolean
)
