/*
 * Names the three tabs that DiaryBottomBar switches between.
 */
package com.dordatro.healthdiary.ui.components

enum class DiaryTab { History, Graphs, References }
