/*
 * Names the five story content kinds: text, image, video, circle and smile.
 */
package com.wellalix.app.ui.stories

enum class StoryMode { TEXT, IMAGE, VIDEO, CIRCLE, SMILE }
