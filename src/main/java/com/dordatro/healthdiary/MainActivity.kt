package com.dordatro.healthdiary

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // תצוגה מקצה לקצה (סרגלי מערכת שקופים)
        enableEdgeToEdge() 
        // Compose content replaces any XML layout; the nav graph is the sole root of the UI tree,
        // so navigation state lives inside it.
        setContent {
            // הפעלת ה-NavGraph של הניווט
            com.dordatro.healthdiary.navigation.BiometricNavGraph()
        }
    }
}
