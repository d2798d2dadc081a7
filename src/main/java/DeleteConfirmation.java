/**
 * Confirmation screen for a pending delete. It reads raw key codes and hands the work back to the
 * FileManager it was built with, reading that manager's batch fields through static accessors. It
 * keeps no state of its own beyond that reference.
 */
public final class DeleteConfirmation extends MessageCanvas {
    private final FileManager manager;

    public DeleteConfirmation(FileManager manager) {
        super(Main.closeImg, "Удалить?");
        this.manager = manager;
    }

    public final void keyPressed(int key) {
        // -7 shows the folder again without deleting. -5 confirms and follows the same
        // batch-or-single rule as commandAction.
        if (key == -7) {
            Main owner = FileManager.getOwner(manager);
            owner.displayFolder(owner.currentConnection.getPath() + owner.currentConnection.getName());
        } else if (key == -5) {
            drawText("Идёт удаление... Ждите...");
            if (FileManager.getPendingItems(manager) != null
                    && FileManager.getPendingBasePath(manager) != null) {
                manager.deleteBatch();
            } else {
                manager.deleteCurrent();
            }
        }
    }
}
