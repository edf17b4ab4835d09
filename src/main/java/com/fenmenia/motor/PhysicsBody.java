package com.fenmenia.motor;

/**
 * The physical body of an entity: its position, its speed, two more vector
 * components, its radius, its inverse mass, its damping, its elasticity (bounce), its
 * color and its collision bits.
 */
final class PhysicsBody {

   double x;
   double y;
   double vx;
   double vy;
   double fx;
   double fy;
   double radius = 10;
   double invMass = 1;
   double damping = 0.99;
   /** Elasticity: the closing speed is scaled by 1 + the product of both bounces. */
   double bounce = 0.5;
   int color = 0xFFFFFF;
   /** Categories with which it collides (bitmask). */
   int cMask = 0b111111;
   /** Collision categories to which it belongs (bitmask). */
   int cGroup = 0b111111;

   /** Resolves a circle-on-circle collision (positional correction + impulse
    *  along the normal with the bounce both bodies share). */
   void resolveCollision(PhysicsBody other) {
      double dx = this.x - other.x;
      double dy = this.y - other.y;
      double minDistance = this.radius + other.radius;
      double distanceSquared = dx * dx + dy * dy;
      // Coincident centers are skipped because the normal would divide by zero. Exactly touching
      // still counts. The negated test also rejects NaN.
      if (!(distanceSquared > 0 && distanceSquared <= minDistance * minDistance)) return;

      double distance = Math.sqrt(distanceSquared);
      double normalX = dx / distance;
      double normalY = dy / distance;

      // Positional correction split by this body's share of the total inverse mass.
      // Two fixed bodies (invMass 0) cannot be moved.
      double totalMass = this.invMass + other.invMass;
      if (totalMass == 0) return;
      double thisShare = this.invMass / totalMass;
      double penetration = minDistance - distance;
      double thisMove = penetration * thisShare;
      this.x += normalX * thisMove;
      this.y += normalY * thisMove;
      // The other body moves by the remainder, so the two moves add up to the full penetration and
      // the centers end exactly minDistance apart.
      other.x -= normalX * (penetration - thisMove);
      other.y -= normalY * (penetration - thisMove);

      // Reflection of the closing speed, split by the same invMass share.
      double closing = (this.vx - other.vx) * normalX + (this.vy - other.vy) * normalY;
      // Only bodies moving toward each other get an impulse. Separating or NaN speeds are left
      // untouched.
      if (!(closing < 0)) return;
      // With both bounces at 0.5 the factor is 1.25. With both at 1 it is 2, which fully reverses
      // the closing speed.
      double bounceFactor = 1 + this.bounce * other.bounce;
      double impulse = closing * bounceFactor;
      this.vx -= impulse * thisShare * normalX;
      this.vy -= impulse * thisShare * normalY;
      // The other body takes the rest of the impulse, impulse × (1 − thisShare).
      other.vx += (impulse - impulse * thisShare) * normalX;
      other.vy += (impulse - impulse * thisShare) * normalY;
   }

   /** Resolves contact with an arc, or with a straight segment when its
    *  cotHalfAngle is infinite: pushes the body out of the surface and reflects
    *  its closing speed. */
   void resolveContact(ArcSegment arc) {
      double surfaceX;
      double surfaceY;
      double outwardDistance;
      if (Double.isInfinite(arc.cotHalfAngle)) {
         double degenerateX = arc.end.x - arc.start.x;
         double degenerateY = arc.end.y - arc.start.y;
         // Only the segment, not the infinite line.
         double alongStart = (this.x - arc.start.x) * degenerateX + (this.y - arc.start.y) * degenerateY;
         // The projection must lie strictly between the two endpoints. Touching an endpoint
         // exactly is not contact.
         if (alongStart <= 0) return;
         double alongEnd = (this.x - arc.end.x) * degenerateX + (this.y - arc.end.y) * degenerateY;
         if (alongEnd >= 0) return;
         surfaceX = arc.normalX;
         surfaceY = arc.normalY;
         outwardDistance = (this.x - arc.end.x) * surfaceX + (this.y - arc.end.y) * surfaceY;
      } else {
         double relativeX = this.x - arc.centerX;
         double relativeY = this.y - arc.centerY;
         boolean insideBetweenTips = (arc.tangentStartX * relativeX + arc.tangentStartY * relativeY > 0)
               && (arc.tangentEndX * relativeX + arc.tangentEndY * relativeY > 0);
         // With cotHalfAngle > 0 the body must lie between both tip tangents. With cotHalfAngle <=
         // 0 it must lie outside them.
         if (insideBetweenTips == (arc.cotHalfAngle <= 0)) return;
         double radialDistance = Math.sqrt(relativeX * relativeX + relativeY * relativeY);
         // A body at the center has no radial direction, so it is skipped.
         if (radialDistance == 0) return;
         outwardDistance = radialDistance - arc.radius;
         surfaceX = relativeX / radialDistance;
         surfaceY = relativeY / radialDistance;
      }
      // The sign of bias picks which side the surface faces. Its magnitude is how far behind
      // the surface still counts as contact.
      double angle = arc.bias;
      if (angle == 0) {
         // Either side counts: the surface faces the body.
         if (outwardDistance < 0) { outwardDistance = -outwardDistance; surfaceX = -surfaceX; surfaceY = -surfaceY; }
      } else {
         if (angle < 0) {
            // A negative value makes the surface face the other way.
            angle = -angle;
            outwardDistance = -outwardDistance; surfaceX = -surfaceX; surfaceY = -surfaceY;
         }
         // Too far behind the surface: no contact.
         if (outwardDistance < -angle) return;
      }
      // Contact happens only when the surface is closer than the body's radius.
      if (outwardDistance >= this.radius) return;
      double penetration = this.radius - outwardDistance;
      this.x += penetration * surfaceX;
      this.y += penetration * surfaceY;
      double closing = vx * surfaceX + vy * surfaceY;
      if (!(closing < 0)) return;
      // The reflection is scaled by the body's bounce and the arc's.
      double impulse = closing * (1 + this.bounce * arc.bCoef);
      vx -= impulse * surfaceX;
      vy -= impulse * surfaceY;
   }

   /** A copy of the body. */
   PhysicsBody copy() {
      PhysicsBody copy = new PhysicsBody();
      copyTo(copy);
      return copy;
   }

   /** Copies the body into another one (without reallocating it). */
   void copyTo(PhysicsBody copy) {
      copy.x = x; copy.y = y;
      copy.vx = vx; copy.vy = vy;
      copy.fx = fx; copy.fy = fy;
      copy.radius = radius;
      copy.bounce = bounce;
      copy.invMass = invMass;
      copy.damping = damping;
      copy.color = color;
      copy.cMask = cMask;
      copy.cGroup = cGroup;
   }

   /** Writes the body in the same order read() reads it. */
   void write(ByteWriter writer) {
      // Ten doubles and then three ints. A field added here must be added to read() at the same
      // place.
      writer.writeDouble(x).writeDouble(y)
            .writeDouble(vx).writeDouble(vy)
            .writeDouble(fx).writeDouble(fy)
            .writeDouble(radius)
            .writeDouble(bounce)
            .writeDouble(invMass)
            .writeDouble(damping)
            .writeInt(color)
            .writeInt(cMask).writeInt(cGroup);
   }

   /**
    * Fields are read in exactly the order write() writes them.
    */
   static PhysicsBody read(ByteReader reader) {
      PhysicsBody body = new PhysicsBody();
      body.x = reader.readDouble();
      body.y = reader.readDouble();
      body.vx = reader.readDouble();
      body.vy = reader.readDouble();
      body.fx = reader.readDouble();
      body.fy = reader.readDouble();
      body.radius = reader.readDouble();
      body.bounce = reader.readDouble();
      body.invMass = reader.readDouble();
      body.damping = reader.readDouble();
      body.color = reader.readInt();
      body.cMask = reader.readInt();
      body.cGroup = reader.readInt();
      return body;
   }
}
