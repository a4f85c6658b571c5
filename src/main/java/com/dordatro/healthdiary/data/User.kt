package com.dordatro.healthdiary.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room table "users"; userId 0 tells Room to assign a new id on insert.
 */
@Entity(tableName = "users")
data class User(
    @PrimaryKey(autoGenerate = true) val userId: Long = 0,

    // Basic user information
    val name: String,
    val heightInches: Float? = null,  // Height in inches (optional)

    val createdAt: Long = System.currentTimeMillis()
)
