import java.io.DataInputStream;

/**
 * Level data read from binary streams into static tables; every read is big-endian as
 * DataInputStream defines.
 */
public class Level {

    public static int mapWidth, mapHeight;
    public static int[][][] tileLayers;

    public static byte version;
    public static short param1, param2;
    public static byte flag;
    public static short bonus;
    public static short lives;
    public static int countA, countB, countC, countD, total;
    public static short flagX;
    public static short flagY;
    public static short snake;
    public static int[][] enemyTable, itemTable, bulletTable, shotTable,
            spriteTable, trapTable, doorTable, tileTable, wallTable, eventTable,
            pickupTable, scriptTable;

    /**
     * Nulls rows so the arrays can be garbage collected; tileTable, eventTable and scriptTable
     * keep their rows.
     */
    public static void releaseTables() {
        int i, j;
        clearTable(enemyTable);
        clearTable(itemTable);
        clearTable(bulletTable);
        clearTable(shotTable);
        clearTable(spriteTable);
        clearTable(trapTable);
        clearTable(doorTable);
        clearTable(wallTable);
        clearTable(pickupTable);
        for (i = 0; i < tileLayers.length; i++) {
            for (j = 0; j < tileLayers[i].length; j++) {
                tileLayers[i][j] = null;
            }
            tileLayers[i] = null;
        }
    }

    public static void clearTable(int[][] table) {
        int i;
        for (i = 0; i < table.length; i++) {
            table[i] = null;
        }
    }

    /**
     * The order of reads must match the file layout exactly; each table is preceded by its row
     * count as a signed short.
     */
    public static void loadLevel(DataInputStream dataInputStream) {
        try {
            version = dataInputStream.readByte();
            param1 = dataInputStream.readShort();
            param2 = dataInputStream.readShort();
            System.out.println(version + ":" + param1 + ":" + param2);

            flag = dataInputStream.readByte();
            bonus = dataInputStream.readShort();
            lives = dataInputStream.readShort();

            countA = (int) dataInputStream.readUnsignedByte();
            countB = (int) dataInputStream.readUnsignedByte();
            countC = (int) dataInputStream.readUnsignedByte();
            countD = (int) dataInputStream.readUnsignedByte();
            total = countA + countB + countC + countD;
            System.out.println(total);
            flagX = dataInputStream.readShort();
            flagY = dataInputStream.readShort();
            snake = dataInputStream.readShort();


            enemyTable = new int[dataInputStream.readShort()][3];
            readTable(dataInputStream, enemyTable, false);

            itemTable = new int[dataInputStream.readShort()][3];
            readTable(dataInputStream, itemTable, false);
            spriteTable = new int[dataInputStream.readShort()][3];
            readTable(dataInputStream, spriteTable, false);

            trapTable = new int[dataInputStream.readShort()][3];
            readTable(dataInputStream, trapTable, false);

            doorTable = new int[dataInputStream.readShort()][3];
            readTable(dataInputStream, doorTable, false);

            bulletTable = new int[dataInputStream.readShort()][5];
            readTable(dataInputStream, bulletTable, false);

            shotTable = new int[dataInputStream.readShort()][5];
            readTable(dataInputStream, shotTable, false);

            tileTable = new int[dataInputStream.readShort()][4];
            readTable(dataInputStream, tileTable, true);


            // Columns 1 and 2 are signed shorts and the others signed bytes, so each row takes 11
            // bytes.
            pickupTable = new int[dataInputStream.readShort()][9];
            for (int i = 0; i < pickupTable.length; i++) {
                for (int j = 0; j < pickupTable[i].length; j++) {
                    if (j == 0 || j == 3 || j == 4 || j == 5 || j == 6 || j == 7 || j == 8) {
                        pickupTable[i][j] = (int) dataInputStream.readByte();
                    } else {
                        pickupTable[i][j] = (int) dataInputStream.readShort();
                    }
                }
            }
            wallTable = new int[dataInputStream.readShort()][4];
            readTable(dataInputStream, wallTable, true);
            eventTable = new int[dataInputStream.readShort()][4];
            readTable(dataInputStream, eventTable, true);

            // Columns 0, 4, 5 and 6 are unsigned bytes and columns 1 to 3 unsigned shorts, so each
            // row takes 10 bytes.
            scriptTable = new int[dataInputStream.readShort()][7];
            for (int i = 0; i < scriptTable.length; i++) {
                for (int j = 0; j < scriptTable[i].length; j++) {
                    if (j == 0 || j == 4 || j == 5 || j == 6) {
                        scriptTable[i][j] = (int) dataInputStream.readUnsignedByte();
                    } else {
                        scriptTable[i][j] = (int) dataInputStream.readUnsignedShort();
                    }
                }
            }

            printTable(itemTable);
        } catch (Exception e) {
            e.printStackTrace();
            GameCanvas.errorMessage = "1 " + e.getMessage() + e.toString();
        }
    }

    /**
     * In each row the first column is an unsigned byte and the rest unsigned shorts; when scaled,
     * the last column is also one byte.
     */
    private static void readTable(DataInputStream dataInputStream, int[][] table, boolean scaled) {
        try {
            for (int i = 0; i < table.length; i++) {
                for (int j = 0; j < table[i].length; j++) {
                    if (scaled) {
                        if (j == 0 || j == table[i].length - 1) { //1 byte
                            table[i][j] = (int) dataInputStream.readUnsignedByte();
                        } else { //2 bytes
                            table[i][j] = (int) dataInputStream.readUnsignedShort();
                        }
                    } else {
                        if (j == 0) { //1 byte
                            table[i][j] = (int) dataInputStream.readUnsignedByte();
                        } else { //2 bytes
                            table[i][j] = (int) dataInputStream.readUnsignedShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameCanvas.errorMessage = "2 " + e.getMessage() + e.toString();
        }
    }

    public static void loadMap(DataInputStream dataInputStream, DataInputStream image) {
        try {
            mapWidth = dataInputStream.readUnsignedShort();
            mapHeight = dataInputStream.readUnsignedShort();
            System.out.println("Map:" + mapWidth + ":" + mapHeight);
            tileLayers = new int[2][mapHeight][mapWidth];
            // The second stream's 4-byte header is skipped without being checked against the size
            // of the first stream.
            image.skip(4);
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    // Both layers are read one cell at a time in rows, so the two streams must
                    // hold the same number of cells.
                    tileLayers[0][i][j] = (int) dataInputStream.readUnsignedByte();
                    tileLayers[1][i][j] = (int) image.readUnsignedByte();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameCanvas.errorMessage = "3 " + e.getMessage() + e.toString();
        }
    }

    static void printTable(int[][] table) {
        System.out.println("Element start:");
        for (int i = 0; i < table.length; i++) {
            // Takes the column count from row 0, so every row is assumed to be the same length.
            for (int j = 0; j < table[0].length; j++) {
                System.out.print(table[i][j] + " ");
            }
            System.out.println(" EOL");
        }
        System.out.println("Element end.");
    }
}
