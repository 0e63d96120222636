/*
 * Defines a fixed set of voice personas for fishing alerts. Each one bundles three short preview
 * phrases for the bite, ready and strike stages, a pitch and rate pair, and a female-voice
 * preference flag. Each also carries four pools of canned remarks for idle waits, catches, empty
 * hooks and frequent casting. All of this data is constant, so each entry is a single shared
 * instance that callers only read. Catch announcements are not stored as lists. Instead,
 * buildStreakCatchSpeech assembles them from the persona, the day's running total and the current
 * streak, then splices in the fish name and an optional recognition prefix. No call changes
 * anything held here.
 */
package com.pelrerio.settings

/**
 * Every constructor property is a val, and each quote pool is built with listOf, so this type only
 * exposes the pools for reading. Pool sizes differ between entries: SWEET_SISTER has eight idle
 * quotes, while SONAR_BEEP and CLASSIC have two each. A caller picking a quote must therefore
 * bound its index by that list's own size. No pool is empty in any entry.
 */
enum class VoiceStylePack(
    val shortName: String,
    val subtitle: String,
    val bitePreviewText: String,
    val readyPreviewText: String,
    val strikePreviewText: String,
    val ttsPitch: Float,
    val ttsRate: Float,
    val preferFemaleVoice: Boolean,
    val idleCompanionQuotes: List<String>,
    val catchCheerQuotes: List<String>,
    val emptyHookComfortQuotes: List<String>,
    val castingFrequencyQuotes: List<String>
) {
    /**
     * ttsPitch 1.18 and ttsRate 1.04 sit slightly above the 1.0 pitch that CLASSIC uses. Across
     * all entries, both values stay within 0.78 to 1.48.
     */
    SWEET_SISTER(
        shortName = "👧 甜美小妹",
        subtitle = "清甜温柔女声 · 邻家陪伴首选",
        bitePreviewText = "哥哥，有鱼蹭线试探啦！",
        readyPreviewText = "手扶好竿子，准备刺鱼哦！",
        strikePreviewText = "中鱼啦！快提竿！快提竿！",
        ttsPitch = 1.18f,
        ttsRate = 1.04f,
        preferFemaleVoice = true,
        idleCompanionQuotes = listOf(
            "哥哥，好一会儿没口啦，要不要轻轻提竿逗一下漂，活饵更容易引鱼咬钩哦！",
            "水面好安静呀，哥哥喝口水眨眨眼睛歇会儿，我帮你死死盯着浮漂呢！",
            "守得云开见大鱼，越是安静越可能是大板鲫进窝把小鱼吓跑啦！",
            "哥哥，钩上的饵料可能雾化完啦，要不要换两颗新鲜饱满的饵料再抛一竿？",
            "微风吹得水面一晃一晃的，我已经自动帮你过滤掉波纹啦，安心等顿口吧！",
            "如果一直没口，哥哥可以把浮漂往下拉半目钓灵一点，或者补一点点酒米诱鱼哦！",
            "钓鱼最考验耐心啦，哥哥坐直活动一下肩膀，下一口准是个漂亮大顿口！",
            "不管今天鱼口快还是慢，只要陪着哥哥在水边看漂，心情都是美美哒！"
        ),
        catchCheerQuotes = listOf(
            "哇，又上一条！哥哥今天手气太棒啦，继续连竿哦！",
            "太厉害了吧！这一竿刺得又快又准，今天肯定要爆护啦！"
        ),
        emptyHookComfortQuotes = listOf(
            "没中鱼别灰心呀哥哥！刚才那口已经很漂亮了，说明鱼就在窝里，重新抛下去肯定稳稳中鱼！",
            "哎呀差一点点就刺中啦！别气馁，鱼已经开口吃饵了，换上新饵再抛一竿准能拿捏它！",
            "空竿也是钓鱼的乐趣嘛，哥哥加油！刚才那条鱼肯定还在窝边转悠，马上回来咬钩！",
            "别灰心呀！刚才有漂相就是好兆头，说明窝子里已经有鱼啦，加油加油，马上开张！"
        ),
        castingFrequencyQuotes = listOf(
            "现在窝里鱼还不多，哥哥打频率抽窝的节奏太棒啦！继续加大频率把鱼群诱进来，加油哦！",
            "一竿接一竿打频率诱鱼最有效啦！哥哥再坚持抽几竿，窝子一发起来马上就能连竿爆护！",
            "频率打起来，鱼群聚过来！哥哥别停，保持这个抽竿节奏，大鱼正顺着饵味往这边游呢！",
            "加油哥哥！前期多打几竿频率把窝底做厚实，一会儿窝子聚满鱼，想不连竿都难哦！"
        )
    ),
    /**
     * Has the highest pitch of any entry (1.48), paired with a fast 1.13 rate. Its catch speech
     * merges streaks of 4 and 5 into one template.
     */
    LOLI_GIRL(
        shortName = "🎀 元气萝莉",
        subtitle = "软萌俏皮萝莉音 · 活泼可爱元气满满",
        bitePreviewText = "呀！快看漂，小鱼来蹭钩啦！",
        readyPreviewText = "嘻嘻，准备好了吗，要刺鱼咯！",
        strikePreviewText = "哇塞中鱼啦！快提竿！快提竿呀！",
        ttsPitch = 1.48f,
        ttsRate = 1.13f,
        preferFemaleVoice = true,
        idleCompanionQuotes = listOf(
            "大哥哥大哥哥，浮漂动都不动呀，咱们轻轻逗一逗，把小鱼喊起床好不好呀？",
            "哇，湖面亮晶晶的好好看呀！大哥哥歇歇眼睛，小助手瞪大眼睛帮你守着漂呢！",
            "哼哼，水底的大鱼肯定在偷偷闻香香的饵料呢，再等一小会儿就要咬钩啦！",
            "大哥哥，钩上的饵料是不是被小虾米偷吃光啦？提起来换个胖胖的新饵球吧！",
            "加油加油！今天咱们一定要把鱼护装得满满的，让旁边的大叔们都羡慕死！"
        ),
        catchCheerQuotes = listOf(
            "耶！太棒啦！又钓到一条大宝贝，大哥哥天下第一厉害！",
            "哇塞好厉害呀！拍拍手，大哥哥今天要爆护啦！"
        ),
        emptyHookComfortQuotes = listOf(
            "呀，跑掉啦！没关系没关系，刚才它都咬钩了，肯定是个馋嘴鱼，再抛下去抓它！",
            "哎呀就差一点点嘛！大哥哥不难过，下一竿我们一定稳稳把它拉上来，加油鸭！",
            "哼，这条鱼真狡猾！快换上更香的饵料抛下去，这一竿绝对不让它溜掉啦！"
        ),
        castingFrequencyQuotes = listOf(
            "冲鸭大哥哥！现在鱼还少，我们加快抛竿频率做窝，把远处的鱼群全都喊过来开饭！",
            "一二一，抽频率！大哥哥抛竿好帅呀，再多打几竿窝子马上就热闹起来啦！",
            "鱼儿快来鱼儿快来！加大频率诱鱼最管用啦，大哥哥加油，马上就要狂拉咯！"
        )
    ),
    /**
     * Both pitch and rate are below 1.0, making this the slowest and lowest of the entries that
     * prefer a female voice.
     */
    ROYAL_SISTER(
        shortName = "👠 温柔御姐",
        subtitle = "磁性优雅知性女声 · 沉稳迷人陪伴",
        bitePreviewText = "别急，水下有鱼进窝试探了。",
        readyPreviewText = "手握紧竿把，看准时机准备刺鱼。",
        strikePreviewText = "漂亮实口，干脆利落提竿拿下！",
        ttsPitch = 0.88f,
        ttsRate = 0.94f,
        preferFemaleVoice = true,
        idleCompanionQuotes = listOf(
            "水面很安静，喝口水放松一下肩膀吧，浮漂交给我替你盯着就好。",
            "越是安静的时候越要沉得住气，往往真正的大物都是在静水中悄然进窝的。",
            "半天没动静了，不妨提竿看看饵料状态，轻逗一下漂，说不定就能诱出第一口。",
            "微风起浪别心烦，我已经帮你过滤掉假动作了，只需等那一下干脆的顿口。",
            "钓鱼本就是修心，不急不躁，享受这份宁静，好鱼自然会来赴约。"
        ),
        catchCheerQuotes = listOf(
            "干得漂亮，这一竿时机拿捏得恰到好处，稳稳入护。",
            "真不错，手法越来越稳了，看来今天注定要满载而归呢。"
        ),
        emptyHookComfortQuotes = listOf(
            "没中鱼别在意，刚才的漂相说明鱼已经开口了，稳住心态，下一竿拿下它。",
            "差了一点点，无妨，空竿不过是热身，重新抛竿下水，好戏还在后头。",
            "别灰心，窝里已有动静就是好消息，换上新饵精准抛投，这次稳稳中鱼。"
        ),
        castingFrequencyQuotes = listOf(
            "水底鱼群还没聚齐，保持这个抽竿频率很明智，继续加大频率把窝做起来吧。",
            "前期打频率诱鱼最见功底，不用着急，再抽几竿把雾化带做出来，鱼自然进窝。",
            "稳住你的抛竿节奏，加大频率诱鱼，等窝子发起来，就能尽情享受连竿的快感了。"
        )
    ),
    /**
     * The first entry with preferFemaleVoice set to false. Its rate of 1.20 is the fastest in the
     * set.
     */
    PASSION_CASTER(
        shortName = "🔥 激情解说",
        subtitle = "大师赛解说腔 · 肾上腺素拉满",
        bitePreviewText = "注意看漂！鱼进窝探饵了！",
        readyPreviewText = "稳住别慌，蓄力准备刺鱼！",
        strikePreviewText = "漂亮顿口！提竿！提竿！直接拿下！",
        ttsPitch = 1.04f,
        ttsRate = 1.20f,
        preferFemaleVoice = false,
        idleCompanionQuotes = listOf(
            "水面很安静，老铁们别走神，往往巨物就在下一口，轻轻提竿抖抖窝子！",
            "越是慢口局越要稳住抽竿频率，补两竿散炮诱鱼，马上开启狂拉模式！",
            "目前处于诱鱼发窝阶段，检查一下钩上残留，保持饵料状态饱满！",
            "现场风浪有点起伏，AI抗浪系统已全速开启，只抓最扎实的那一下真顿口！",
            "顶尖钓手拼的就是耐心与专注，护眼交给AI看漂，刺鱼交给你！"
        ),
        catchCheerQuotes = listOf(
            "漂亮！成功入护一尾！这波操作满分，今天必爆护！",
            "霸气连竿！这抓口时机简直教科书级别，老铁太牛了！"
        ),
        emptyHookComfortQuotes = listOf(
            "可惜空竿了！但别灰心，刚才已经给出有效漂相，说明窝里有鱼，速抛下一竿扳回一城！",
            "差一点刺穿鱼唇！稳住节奏别急躁，鱼群已经进窝试探，下一竿直接精准拿下！",
            "空一竿不算啥，竞技大师也常空竿！重新上饵精准抛投，下一口必中！"
        ),
        castingFrequencyQuotes = listOf(
            "窝点鱼还不多，正是打频率诱鱼的黄金时间！加大抽竿频率，把鱼群彻底聚到窝里来！",
            "好节奏！持续高频率抽窝，雾化区一形成，马上就会迎来疯狂连竿期，加油！",
            "没口绝不死等！加快抛竿频率做窝诱鱼，把周围游散的鱼全部吸引过来！"
        )
    ),
    /**
     * Has the lowest pitch (0.78) and slowest rate (0.92). buildStreakCatchSpeech gives it a
     * single shared template for every streak of four or more.
     */
    MASTER_ANGLER(
        shortName = "👴 江湖钓翁",
        subtitle = "沉稳老练大叔音 · 守钓大物专用",
        bitePreviewText = "莫急，水下有鱼触饵了。",
        readyPreviewText = "好漂相，手握紧竿把，准备。",
        strikePreviewText = "稳口！提竿！大货上钩！",
        ttsPitch = 0.78f,
        ttsRate = 0.92f,
        preferFemaleVoice = false,
        idleCompanionQuotes = listOf(
            "水底静悄悄的，喝口热茶歇会儿眼睛，轻轻晃晃竿尖逗逗鱼。",
            "钓大鱼讲究心静，窝子里越安静，越有可能是大物进窝把小杂鱼赶跑了。",
            "半天没动静，不妨提竿看看双钩还有没有饵，换上新饵再守一轮。",
            "水纹晃动莫心急，老夫替你盯着漂尖，没给实口绝不乱喊。"
        ),
        catchCheerQuotes = listOf(
            "好手法！稳稳入护一尾，今天鱼情不错！",
            "哈哈，这一竿力道十足，是个好兆头！"
        ),
        emptyHookComfortQuotes = listOf(
            "莫灰心，十钓九空亦是常事。既有漂相，说明水下有鱼，静心再抛一竿便是。",
            "这一竿差了半分火候，无妨，鱼已进窝，换上鲜饵守它下一口稳顿。"
        ),
        castingFrequencyQuotes = listOf(
            "水下尚无动静，此时正宜勤抛勤抽，打起频率把鱼儿聚拢进窝，加油。",
            "好耐性！鱼少时就得靠频率诱鱼，多抛几竿雾化散开，鱼群自会闻香而来。"
        )
    ),
    /**
     * Prefers a male voice, with a near-neutral pitch of 0.94 and a brisk 1.15 rate.
     */
    HUMOR_BUDDY(
        shortName = "🤣 东北老铁",
        subtitle = "幽默东北方言 · 欢快逗趣解压",
        bitePreviewText = "哎呀妈呀，有鱼在底下嘬口呢！",
        readyPreviewText = "精神点儿老铁，马上就给顿口！",
        strikePreviewText = "嘎嘎稳！赶紧提竿！上鱼嘞！",
        ttsPitch = 0.94f,
        ttsRate = 1.15f,
        preferFemaleVoice = false,
        idleCompanionQuotes = listOf(
            "老铁，这鱼搁水底午睡呢咋的？咱提竿逗逗漂，给它整精神儿的！",
            "别慌老铁，好饭不怕晚，大板鲫和大鲤鱼正排着队往咱钩上撞呢！",
            "这水面静得跟镜子似的，你歇会儿眼，我拿放大镜给你死死瞅着！",
            "钩上饵料估摸着化没了，提起来搓俩大饵球下去，管饱！"
        ),
        catchCheerQuotes = listOf(
            "老鼻子牛了！又整上一条，今晚加菜必须安排上！",
            "哎呀妈呀太猛了，照这速度鱼护都装不下啦！"
        ),
        emptyHookComfortQuotes = listOf(
            "哎呀妈呀空竿了！别灰心老铁，刚才都给口了说明鱼就在底下，快甩下去干它！",
            "空竿算个啥，就当给鱼免费发试吃装了！加油老铁，下一竿指定中大货！"
        ),
        castingFrequencyQuotes = listOf(
            "老铁加油抽起来！水底鱼还少，加大频率把窝子整热闹了，鱼群马上嗷嗷往里冲！",
            "这打频率的架势嘎嘎专业！再多甩几竿诱诱鱼，一会儿让你拉鱼拉到手软！"
        )
    ),
    /**
     * The preview fields hold bracketed descriptions of tones rather than spoken lines, and every
     * quote pool has only one or two entries. Shares its catch templates with CLASSIC.
     */
    SONAR_BEEP(
        shortName = "🔔 极简声呐",
        subtitle = "清脆水滴与雷达滴滴声 · 夜钓防惊鱼",
        bitePreviewText = "滴（轻柔水滴声）",
        readyPreviewText = "滴滴（双连雷达锁定声）",
        strikePreviewText = "嘀-嘀-嘀（高频三连强锁定音）",
        ttsPitch = 1.05f,
        ttsRate = 1.05f,
        preferFemaleVoice = true,
        idleCompanionQuotes = listOf(
            "静水守望中：已为您连续看漂，可轻提竿尖逗钓诱鱼。",
            "护眼提醒：请远眺放松双眼，AI正在全天候锁定漂尖。"
        ),
        catchCheerQuotes = listOf(
            "渔获加一！成功入护！"
        ),
        emptyHookComfortQuotes = listOf(
            "本次提竿未中鱼，别灰心，窝内已有鱼讯，重新抛竿加油！"
        ),
        castingFrequencyQuotes = listOf(
            "当前鱼讯较少，建议保持抽竿频率继续诱鱼进窝，加油！"
        )
    ),
    /**
     * Its pitch of exactly 1.0 makes this the baseline entry. As the last constant, the semicolon
     * after it ends the entry list, which is what allows the member function below.
     */
    CLASSIC(
        shortName = "📢 经典口令",
        subtitle = "干脆简短原版口令",
        bitePreviewText = "有口，有口！",
        readyPreviewText = "准备提竿！",
        strikePreviewText = "提竿！提竿！提竿！",
        ttsPitch = 1.0f,
        ttsRate = 1.10f,
        preferFemaleVoice = true,
        idleCompanionQuotes = listOf(
            "水面暂无吃口，建议轻逗浮漂或更换新鲜饵料。",
            "已连续守望多时，请适当休息双眼，浮漂持续死锁中。"
        ),
        catchCheerQuotes = listOf(
            "恭喜上鱼，已计入今日鱼护！"
        ),
        emptyHookComfortQuotes = listOf(
            "没中鱼别灰心，刚才已有漂相，重新抛竿加油！"
        ),
        castingFrequencyQuotes = listOf(
            "当前鱼不多，加大抛竿频率诱鱼进窝，加油！"
        )
    );

    /**
     * Builds the spoken catch announcement. totalCount is the day's catch number and streakCount
     * is the consecutive-catch run. Both are only compared and interpolated, never validated, so
     * zero or negative values fall through to each persona's else template. isAutoRecognized
     * defaults to false, so callers need pass only the first three arguments.
     */
    fun buildStreakCatchSpeech(totalCount: Int, streakCount: Int, speciesName: String, isAutoRecognized: Boolean = false): String {
        // Blank names and the literal 综合 are replaced by 好鱼, so no sentence is spoken with an
        // empty species. For example, speciesName "  " becomes 好鱼.
        val species = if (speciesName.isBlank() || speciesName == "综合") "好鱼" else speciesName
        // When isAutoRecognized is set, this sentence naming the species is placed in front of
        // whichever template is chosen. Otherwise the empty prefix leaves the template unchanged.
        val recognitionPrefix = if (isAutoRecognized) "识别框识鱼成功，这是一尾${species}！" else ""
        // The when over this lists every constant, so it is exhaustive without an else. Adding a
        // new entry turns this into a compile error until a branch is written for it.
        return when (this) {
            SWEET_SISTER -> {
                // Branches are tried top to bottom, and totalCount == 1 comes first, so the
                // opening-catch line wins even if streakCount is also 2 or more. Example:
                // totalCount 7 with streakCount 3 skips the first two tests and yields the
                // three-streak line with 7 interpolated. A streakCount of 1 or 0 reaches else.
                when {
                    totalCount == 1 -> "${recognitionPrefix}哇！恭喜哥哥今日开张！第一尾${species}成功入护，今天肯定大爆护哦！"
                    streakCount == 2 -> "${recognitionPrefix}双连竿啦！梅开二度，又上一尾漂亮${species}，哥哥手感太好啦，今日第${totalCount}尾！"
                    streakCount == 3 -> "${recognitionPrefix}哇塞，三连竿暴击！窝子里发窝啦，第${totalCount}尾${species}入护，哥哥太帅啦！"
                    streakCount == 4 -> "${recognitionPrefix}四连竿狂拉！一条接一条的${species}，今日已经${totalCount}尾啦，两边钓友都看呆啦！"
                    streakCount == 5 -> "${recognitionPrefix}五连竿大满贯！第${totalCount}尾${species}到手，哥哥简直是钓鱼男神！"
                    // Covers every streak from 6 upward and speaks the actual count. For example,
                    // streakCount 9 produces a 9-streak sentence.
                    streakCount >= 6 -> "${recognitionPrefix}超神${streakCount}连竿！今日第${totalCount}尾${species}入护，鱼护都快提不动啦，彻底爆护！"
                    else -> "${recognitionPrefix}太棒啦！第${totalCount}尾${species}稳稳入护，哥哥这一竿刺得又快又准！"
                }
            }
            LOLI_GIRL -> {
                when {
                    totalCount == 1 -> "${recognitionPrefix}耶！大哥哥开张啦！第一条小宝贝${species}入护，今天要大丰收咯！"
                    streakCount == 2 -> "${recognitionPrefix}哇塞双连竿啦！又钓到一条${species}，大哥哥好厉害呀，已经${totalCount}尾咯！"
                    streakCount == 3 -> "${recognitionPrefix}三连竿暴击！窝里全是鱼儿排排坐，第${totalCount}尾${species}到手，嘻嘻！"
                    // The range 4..5 shares one sentence, but the count is inserted, so 4 and 5
                    // still sound different.
                    streakCount in 4..5 -> "${recognitionPrefix}哇哇哇${streakCount}连竿啦！第${totalCount}尾${species}入护，大哥哥简直无敌啦！"
                    streakCount >= 6 -> "${recognitionPrefix}超神${streakCount}连竿！已经${totalCount}尾啦，鱼护都装不下咯，拍拍手！"
                    else -> "${recognitionPrefix}好耶！第${totalCount}尾${species}稳稳入护，大哥哥真棒！"
                }
            }
            ROYAL_SISTER -> {
                when {
                    totalCount == 1 -> "${recognitionPrefix}漂亮，今日首尾${species}稳稳入护，开了个好头。"
                    streakCount == 2 -> "${recognitionPrefix}双连竿，梅开二度拿下${species}，今日第${totalCount}尾，手气正旺呢。"
                    streakCount == 3 -> "${recognitionPrefix}三连竿了，窝子已经彻底发窝，第${totalCount}尾${species}轻松收入囊中。"
                    streakCount in 4..5 -> "${recognitionPrefix}连拉${streakCount}竿，今日第${totalCount}尾${species}入护，这份从容真让人佩服。"
                    streakCount >= 6 -> "${recognitionPrefix}足足${streakCount}连竿，今日已斩获${totalCount}尾，看来今天注定爆护收官了。"
                    else -> "${recognitionPrefix}干得漂亮，第${totalCount}尾${species}入护，这一竿刺得干脆利落。"
                }
            }
            PASSION_CASTER -> {
                when {
                    totalCount == 1 -> "${recognitionPrefix}漂亮！今日首鱼开张！第一尾${species}强势入护，好戏才刚刚开始！"
                    streakCount == 2 -> "${recognitionPrefix}双连竿！梅开二度拿下${species}，今日第${totalCount}尾，节奏完全掌握！"
                    streakCount == 3 -> "${recognitionPrefix}三连竿暴击！发窝了发窝了，第${totalCount}尾${species}直接拿下，教科书级抓口！"
                    streakCount in 4..5 -> "${recognitionPrefix}霸气${streakCount}连竿！开启狂拉模式，第${totalCount}尾${species}入护，全场焦点！"
                    streakCount >= 6 -> "${recognitionPrefix}不可思议！超神${streakCount}连竿！今日已斩获${totalCount}尾，直接打穿全塘！"
                    else -> "${recognitionPrefix}干净利落！第${totalCount}尾${species}成功入护，这波刺鱼满分！"
                }
            }
            MASTER_ANGLER -> {
                when {
                    totalCount == 1 -> "${recognitionPrefix}好兆头！今日开竿第一尾${species}稳稳入护，开门红！"
                    streakCount == 2 -> "${recognitionPrefix}双连竿！连上两尾${species}，今日第${totalCount}尾，水下鱼群已进窝！"
                    streakCount == 3 -> "${recognitionPrefix}三连竿！稳扎稳打第${totalCount}尾${species}入护，大师风范！"
                    // Unlike the other personas, there is no separate top tier here. A streak of
                    // 4, 6 or 20 all produce this one sentence with the number filled in.
                    streakCount >= 4 -> "${recognitionPrefix}罕见${streakCount}连竿！今日已获${totalCount}尾${species}，竿竿不空，爆护在望！"
                    else -> "${recognitionPrefix}好手法！今日第${totalCount}尾${species}入护，力道十足！"
                }
            }
            HUMOR_BUDDY -> {
                when {
                    totalCount == 1 -> "${recognitionPrefix}哎呀妈呀开张啦！第一条${species}整进鱼护，今天必须盘满钵满！"
                    streakCount == 2 -> "${recognitionPrefix}双连竿老铁！好事成双又来一条${species}，今天第${totalCount}条嘞！"
                    streakCount == 3 -> "${recognitionPrefix}三连竿嘎嘎猛！这${species}跟商量好似的一条接一条，第${totalCount}条到手！"
                    streakCount in 4..5 -> "${recognitionPrefix}老鼻子牛了${streakCount}连竿！第${totalCount}条${species}入护，胳膊都快摇酸了吧！"
                    streakCount >= 6 -> "${recognitionPrefix}逆天${streakCount}连竿！今天整了${totalCount}条啦，赶紧换个大号鱼护吧，装不下啦！"
                    else -> "${recognitionPrefix}漂亮老铁！第${totalCount}条${species}拿下，今晚加菜稳稳的！"
                }
            }
            // Both plain styles share these three templates. The first-catch line writes a literal
            // 1 instead of interpolating totalCount, which equals 1 in that branch anyway.
            SONAR_BEEP, CLASSIC -> {
                when {
                    totalCount == 1 -> "${recognitionPrefix}恭喜今日开张！第1尾${species}入护！"
                    // Any streak of 2 or more uses this one sentence. For example, totalCount 5
                    // with streakCount 2 announces a 2-streak and the fifth fish of the day.
                    streakCount >= 2 -> "${recognitionPrefix}恭喜${streakCount}连竿！今日第${totalCount}尾${species}入护！"
                    else -> "${recognitionPrefix}渔获加一！今日第${totalCount}尾${species}入护！"
                }
            }
        }
    }
}
