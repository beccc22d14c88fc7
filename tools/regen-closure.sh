#!/usr/bin/env bash
# Prints the <dependency> lines of android-libs/pom.xml (the app's direct AAR and jar deps + the two AARs
# Robolectric needs at test runtime; pins = Gradle-like alignment of androidx / kotlin / okhttp 3).
cd "$(dirname "$0")" && python3 aar-closure.py \
  androidx.appcompat:appcompat:1.7.1 com.github.bumptech.glide:glide:4.12.0 io.reactivex.rxjava2:rxandroid:2.1.1 io.reactivex.rxjava2:rxjava:2.2.21 \
  pub.devrel:easypermissions:3.0.0 com.blankj:utilcodex:1.31.1 com.aliyun.dpa:oss-android-sdk:2.9.21 com.jakewharton.timber:timber:4.7.1 \
  com.squareup.retrofit2:retrofit:2.6.4 com.squareup.retrofit2:converter-gson:2.6.4 com.jakewharton.retrofit:retrofit2-kotlin-coroutines-adapter:0.9.2 \
  com.squareup.okhttp3:okhttp:3.14.9 org.greenrobot:eventbus:3.3.1 com.rabbitmq:amqp-client:5.20.0 org.eclipse.paho:org.eclipse.paho.client.mqttv3:1.2.5 \
  org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4 com.google.code.gson:gson:2.8.9 \
  androidx.test:monitor:1.8.0 androidx.test.espresso:espresso-idling-resource:3.7.0 \
  --pin androidx.lifecycle:lifecycle-livedata-core:2.6.2 androidx.lifecycle:lifecycle-viewmodel:2.6.2 \
  androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2 androidx.lifecycle:lifecycle-process:2.6.2 \
  androidx.lifecycle:lifecycle-livedata:2.6.2 org.jetbrains.kotlin:kotlin-stdlib:1.8.22 \
  org.jetbrains.kotlin:kotlin-stdlib-jdk7:1.8.22 org.jetbrains.kotlin:kotlin-stdlib-jdk8:1.8.22 \
  org.jetbrains.kotlin:kotlin-stdlib-common:1.8.22 org.jetbrains.kotlin:kotlin-android-extensions-runtime:1.7.22 \
  org.jetbrains.kotlinx:kotlinx-coroutines-core:1.6.4 org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4 \
  com.squareup.okio:okio:1.17.2 com.squareup.okhttp3:okhttp:3.14.9 androidx.exifinterface:exifinterface:1.3.6
