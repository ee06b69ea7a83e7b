package game;

import app.state.GameState;
import util.GraphicsUtil;

/**
 * Handles the board actions: phase changes, reshuffling, clearing a pair and refilling empty cells.
 */
public class ActionHandler {

    private GameScreen game;

    public ActionHandler(GameScreen game) {
        this.game = game;
    }

    /**
     * Dispatches an action code.
     */
    public void handleAction(byte action) {
        // Codes other than 0 to 4 are ignored.
        switch (action) {
            case 1: // reshuffle
                reshuffle();
                break;
            case 2: // clear a pair
                clearOnePair();
                break;
            case 3: // refill
                refill();
                break;
            case 0:
                game.startTime = System.currentTimeMillis();
                game.phase = 0;
                break;
            case 4:
                game.startTime = System.currentTimeMillis();
                game.phase = 4;
                break;
        }
    }

    /**
     * Lets the board reshuffle itself.
     */
    private void reshuffle() {
        game.shuffleBoard();
    }

    /**
     * Fills up to ten empty cells with random pairs of tiles and updates the progress.
     */
    private void refill() {
        int cellCount = game.boardRows * game.boardCols;
        int remaining = cellCount - game.placedCount;
        if (remaining == 0) return;

        // Positions of the empty cells as [x, y]
        byte[][] empty = new byte[cellCount][2];
        int emptyCount;

        for (int i = 0; i < cellCount; i++) {
            empty[i][0] = -1;
            empty[i][1] = -1;
        }

        emptyCount = 0;
        for (byte y = 0; y < game.boardRows; y++) {
            for (byte x = 0; x < game.boardCols; x++) {
                if (game.board[y][x] == GameScreen.EMPTY) {
                    empty[emptyCount][0] = x;
                    empty[emptyCount][1] = y;
                    emptyCount++;
                }
            }
        }

        // At most ten cells are filled per call
        int fillCount = remaining;
        if (fillCount >= 10) fillCount = 10;

        // Pick two distinct unused empty cells and give both the same random type; retry otherwise
        for (int i = 0; i < (fillCount >> 1); i++) {
            int idx1 = GraphicsUtil.randomInt(game.random, emptyCount);
            int idx2 = GraphicsUtil.randomInt(game.random, emptyCount);
            if (idx1 != idx2 && empty[idx1][0] != -1 && empty[idx2][0] != -1) {
                int type = GraphicsUtil.randomInt(game.random, GameState.pieceTypes - 5);
                game.board[empty[idx1][1]][empty[idx1][0]] = (byte) type;
                game.board[empty[idx2][1]][empty[idx2][0]] = (byte) type;
                game.placedCount += 2;
                game.pieceCounts[type] += 2;
                // Marking the used entries keeps a cell from being filled twice in one call; the
                // loop only advances once two distinct unused cells are drawn.
                empty[idx1][0] = -1;
                empty[idx1][1] = -1;
                empty[idx2][0] = -1;
                empty[idx2][1] = -1;
            } else {
                i--;
            }
        }
        // Integer percentage of capacity still free; e.g. capacity 64 with 54 placed gives 10 *
        // 100 / 64 = 15.
        game.progress = (byte) ((game.capacity - game.placedCount) * 100 / game.capacity);
    }

    /**
     * Searches for a pair of identical tiles that the board can match and removes the first one.
     */
    private void clearOnePair() {
        byte candidateCount;
        for (byte type = 0; type < GameState.pieceTypes; type++) {
            // Starting at -1 leaves candidateCount as the index of the last stored position, which
            // is why the pair loops use <=.
            candidateCount = -1;

            // positions is sized from pieceCounts[type], so that count must equal the cells of
            // this type on the board.
            byte[][] positions = new byte[game.pieceCounts[type]][2];

            for (byte y = 0; y < game.boardRows; y++) {
                for (byte x = 0; x < game.boardCols; x++) {
                    if (game.board[y][x] == type) {
                        candidateCount++;
                        positions[candidateCount][0] = x;
                        positions[candidateCount][1] = y;
                    }
                }
            }
            for (int slotIndex = 0; slotIndex <= candidateCount; slotIndex++) {
                game.selCol = positions[slotIndex][0];
                game.selRow = positions[slotIndex][1];
                for (int candIndex = slotIndex + 1; candIndex <= candidateCount; candIndex++) {
                    game.dstCol = positions[candIndex][0];
                    game.dstRow = positions[candIndex][1];
                    // The first match is removed and ends the search.
                    if (game.removeMatch()) { // can match
                        return;
                    }
                    // Re-select the slot cell before trying the next candidate against it.
                    game.selCol = positions[slotIndex][0];
                    game.selRow = positions[slotIndex][1];
                }
            }

        }
    }
}
