package com.testin.agent.crash;

/**
 * Starts the agent off the caller's thread: permissions, app/device info, registration, then the
 * crash monitor. Stops at the first missing permission.
 */
class InitThread extends Thread
{
  private final AgentInitializer initializer;

  InitThread(AgentInitializer initializer)
  {
    this.initializer = initializer;
  }

  @Override
  public void run()
  {
    if (!this.initializer.checkPermissions()) {
      return;
    }
    this.initializer.ensureInfoReady(this.initializer.context);
    this.initializer.registerDevice(this.initializer.context);
    this.initializer.startMonitor(this.initializer.context);
  }
}
