/*
 * Exercises LookoutManager without a loaded world. One edge claims team 7's lookout and a rival is
 * refused. Setting a new position keeps the claim, and switching the order through TeamOrders
 * drops the lookout, so later claims fail.
 */
package com.example.teammanagement.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.world.phys.Vec3;

class LookoutManagerTest {

    @Test
    void firstEdgeClaimsTheOrderWhichMovesInPlaceAndANewOrderClearsIt() {
        UUID edgeA = UUID.randomUUID(), edgeB = UUID.randomUUID();
        LookoutManager.set(7, new Vec3(10, 0, 10), 100L, null, 7);
        assertTrue(LookoutManager.attemptClaim(7, edgeA));
        assertFalse(LookoutManager.attemptClaim(7, edgeB));
        // A repeat claim by the holder succeeds, so claiming can be done more than once by the
        // same edge.
        assertTrue(LookoutManager.attemptClaim(7, edgeA));

        LookoutManager.set(7, new Vec3(20, 0, 20), 120L, null, 7);
        assertTrue(LookoutManager.isAssignedTo(7, edgeA));
        assertEquals(new Vec3(20, 0, 20), LookoutManager.get(7).pos);

        TeamOrders.setOrder(7, TeamOrders.Order.ONSLAUGHT);
        assertNull(LookoutManager.get(7));
        assertFalse(LookoutManager.attemptClaim(7, edgeB));
    }
}
