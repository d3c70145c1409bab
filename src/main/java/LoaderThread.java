/**
 * Runs one loading step on its own thread: the value of canvas.startTarget picks which MainCanvas
 * load method runs, and unmatched values run none. loadingStarted is cleared afterwards so the
 * canvas can tell the step has finished; an exception prints its trace and leaves the flag set.
 */
class LoaderThread extends Thread {
    private final MainCanvas canvas;

    LoaderThread(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            switch (this.canvas.startTarget) {
                case 0:
                    this.canvas.loadConfig();
                    break;
                case 4:
                    this.canvas.loadMainData();
                    break;
                case 5:
                    this.canvas.loadSecondaryData();
                    break;
                case 6:
                    this.canvas.loadMenuData();
                    break;
                case 7:
                    this.canvas.loadActorData();
                    break;
                case 13:
                    this.canvas.loadStage();
                    break;
                default:
                    break;
            }

            this.canvas.loadingStarted = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
