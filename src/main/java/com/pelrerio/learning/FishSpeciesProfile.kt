/*
 * Defines the fishing target profiles as enum constants, each with a short label, a display title,
 * a hint text and five tuning floats: four bias values plus a pre-jitter bonus. Other code reads
 * these per target, for example through the species stored with each learned prototype.
 */
package com.pelrerio.learning

enum class FishSpeciesProfile(
    val shortName: String,
    val title: String,
    val biteStyleHint: String,
    val sharpNipBias: Float,
    val steadyRiseBias: Float,
    val deepSinkBias: Float,
    val driftInterceptBias: Float,
    val preJitterBonus: Float
) {
    /**
     * This entry passes all nine values by position, so reordering the constructor parameters
     * would silently reassign its numbers. The other entries name their five numeric arguments.
     */
    ALL_ROUND(
        "综合",
        "综合野钓(全鱼种)",
        "均衡兼顾顿口、送漂与黑漂，适合混合鱼情",
        1.0f, 1.0f, 1.0f, 1.0f, 0.08f
    ),
    CRUCIAN_CARP(
        "鲫鱼",
        "主攻鲫鱼(六大经典漂相)",
        "全覆盖鲫鱼六大死口：有力顿口、送漂到顶停顿、顿后即送、黑漂、平移走漂、半水截口",
        sharpNipBias = 0.78f,
        steadyRiseBias = 0.76f,
        deepSinkBias = 0.92f,
        driftInterceptBias = 0.85f,
        preJitterBonus = 0.18f
    ),
    COMMON_CARP(
        "鲤鱼/青鱼",
        "鲤鱼/大物(抓稳黑漂)",
        "过滤零碎小杂鱼假口，重点抓「有力深顿」与「多目连续斜拉黑漂」",
        sharpNipBias = 1.15f,
        steadyRiseBias = 1.1f,
        deepSinkBias = 0.78f,
        driftInterceptBias = 0.95f,
        preJitterBonus = 0.05f
    ),
    GRASS_BREAM(
        "草鱼/鳊鱼",
        "草鱼/鳊鱼(截口/领漂)",
        "强化中上层「横移领漂」、「大幅顶漂」与「急促拉黑」识别",
        sharpNipBias = 0.92f,
        steadyRiseBias = 0.82f,
        deepSinkBias = 0.9f,
        driftInterceptBias = 0.75f,
        preJitterBonus = 0.12f
    ),
    TILAPIA_FAST(
        "罗非/快鱼",
        "罗非/黑坑快鱼(抓急顿)",
        "极高瞬态加速度权重，专门捕捉 1~2 帧刚猛急促下顿",
        sharpNipBias = 0.72f,
        steadyRiseBias = 1.05f,
        deepSinkBias = 0.88f,
        driftInterceptBias = 1.0f,
        preJitterBonus = 0.04f
    )
}
