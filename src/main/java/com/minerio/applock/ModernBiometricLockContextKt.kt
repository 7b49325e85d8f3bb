package com.minerio.applock
