package com.melnovo.link

import android.app.Application

class EhelpApp : Application() {
    val engine by lazy { SessionEngine(this) }
}
