/* Stand-in for Mojang's PoseStack: a stack of poses, each an offset and a scale per axis (nothing here rotates). */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;

import net.minecraft.world.phys.Vec3;

public class PoseStack {
    private final ArrayDeque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose());
    }

    public void translate(double x, double y, double z) {
        Pose pose = last();
        pose.x += pose.scaleX * x;
        pose.y += pose.scaleY * y;
        pose.z += pose.scaleZ * z;
    }

    public void scale(float x, float y, float z) {
        Pose pose = last();
        pose.scaleX *= x;
        pose.scaleY *= y;
        pose.scaleZ *= z;
    }

    public void pushPose() {
        poses.addLast(last().copy());
    }

    public void popPose() {
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public static final class Pose {
        private double x;
        private double y;
        private double z;
        private double scaleX = 1;
        private double scaleY = 1;
        private double scaleZ = 1;

        public Pose copy() {
            Pose copy = new Pose();
            copy.x = x;
            copy.y = y;
            copy.z = z;
            copy.scaleX = scaleX;
            copy.scaleY = scaleY;
            copy.scaleZ = scaleZ;
            return copy;
        }

        /**
         * Gives the offset as a vector; Mojang's Pose exposes a Matrix4f through pose() instead.
         */
        public Vec3 translation() {
            return new Vec3(x, y, z);
        }

        public Vec3 scale() {
            return new Vec3(scaleX, scaleY, scaleZ);
        }
    }
}
