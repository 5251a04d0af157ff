package org.drinkless.tdlib

import com.melritix.flipegramtv.BuildConfig

/** Puts a forum's topics back on its topic list: the stand-in's server keeps them off it for the whole process. */
fun relistTopics(chatId: Long) = SampleAccount.load(BuildConfig.TDLIB_DATA_DIR).chat(chatId).topics.forEach { it.hidden = false }
