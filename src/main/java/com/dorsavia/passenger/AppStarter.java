package com.dorsavia.passenger;

/** Posted by AppController after start-up; runs the initialization in the background. */
class AppStarter implements Runnable {

    final AppController controller;

    AppStarter(AppController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        new InitializationTask(this).execute();
    }
}
