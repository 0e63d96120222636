/*
 * Pairs a species profile with its visual feature and display name.
 */
package com.pelrerio.learning

data class FishKnowledgePrototype(
    val speciesId: String,
    val species: FishSpeciesProfile,
    val displayName: String,
    val feature: FishVisualFeature,
)
