// Stand-in for the EasyFloat example's BaseActivity: a plain Activity to build on.
package com.lzf.easyfloat.example.activity

import android.app.Activity

open class BaseActivity : Activity()
