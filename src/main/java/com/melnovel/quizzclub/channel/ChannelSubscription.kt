package com.melnovel.quizzclub.channel
